#!/bin/sh
# Stand-in for the monitoring product's ADSStartup.bat: records that it ran and with what arguments.
echo "ADSStartup.bat $*" >> "$(dirname "$0")/ran.log"
