#!/bin/sh
# Stand-in for the host's SingleStartup.bat: records that it ran and with what arguments.
echo "SingleStartup.bat $*" >> "$(dirname "$0")/ran.log"
