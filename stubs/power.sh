#!/bin/sh
# Stand-in for the power of a slave computer (shutdown.command and reboot.command in
# stubs/rig.properties): writes the request to the slave's log folder and ends the slave
# program, its parent, as a power-off would; "reboot" then starts it again through slave.sh.
mkdir -p logs
echo "$(date '+%Y-%m-%d %H:%M:%S') $1" >> logs/power.log
if [ "$1" = reboot ]; then
	(sleep 2; ./slave.sh) > /dev/null 2>&1 &
fi
kill "$PPID"
