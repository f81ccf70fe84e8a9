#!/bin/sh
# Starts the slave program in the background and returns; "./slave.sh stop" stops the running slave.
cd "$(dirname "$0")" || exit 1
if [ "$1" = stop ]; then
	exec java -cp "conf:lib/*" belleto.scanmanager.model.Slave stop
fi
mkdir -p logs
nohup java -cp "conf:lib/*" belleto.scanmanager.model.Slave > logs/slave.out 2>&1 &
echo "Slave started."
