#!/bin/sh
# Stand-in for the host's SingleShutdown.bat: records that it ran and with what arguments.
echo "SingleShutdown.bat $*" >> "$(dirname "$0")/ran.log"
