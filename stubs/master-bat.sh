#!/bin/sh
# Stand-in for master.bat, which the launcher runs from the master's folder to start the master
# again after its self-update. stubs/rig.sh puts it in the master's folder as master.bat: it starts
# the master from that folder as "stubs/rig.sh master" does, detached, and returns.
cd "$(dirname "$0")" || exit 1
mkdir -p logs
nohup ip netns exec scanrig-master java -Dprivileged=true -cp "conf:resources:lib/*" belleto.scanmanager.view.Launcher > logs/master.out 2>&1 &
