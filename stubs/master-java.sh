#!/bin/sh
# Runs java in the master's namespace of the stand-in rig network (stubs/rig.sh): the tests' JVM.
exec ip netns exec scanrig-master java "$@"
