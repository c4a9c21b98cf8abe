#!/bin/sh
# Stand-in for the monitoring product's ADSShutdown.bat: records that it ran and with what arguments.
echo "ADSShutdown.bat $*" >> "$(dirname "$0")/ran.log"
