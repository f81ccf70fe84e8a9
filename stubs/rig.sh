#!/bin/sh
# Stand-in for the rig's network: network namespaces on this machine, one for the master, with
# the bridge scanrig0 (10.213.0.1/24), and one per slave, joined to the bridge by a veth pair
# (slave N has 10.213.0.1N and a hardware address of its own). Nothing is routed out of them.
# Each program runs in a folder of its own under target/rig, prepared from the build
# (target/conf, target/lib, target/resources, slave.sh) with stubs/rig.properties put over its
# settings; the master's folder also gets master-bat.sh as its master.bat. The master and the
# tests play sound through asound.conf.
#
#   stubs/rig.sh up [COUNT]   make the network, with COUNT slaves (default 2)
#   stubs/rig.sh down         remove it
#   stubs/rig.sh master       start the master program (needs a display)
#   stubs/rig.sh slave N      start slave N
#   stubs/rig.sh repo         start the artifact repository stand-in on 10.213.0.1:8081,
#                             serving target/rig/repository
#   stubs/rig.sh publish V    put a slave archive of this build, as version V, in that repository
#   stubs/rig.sh test         make the network and run the tests, their JVM in the master's namespace
#   stubs/rig.sh prepare DIR  prepare a program folder
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$STUBS")
RIG=$ROOT/target/rig
export ALSA_CONFIG_PATH="$STUBS/asound.conf"
NET=10.213.0

prepare() {
	mkdir -p "$1/conf" "$1/lib"
	if [ ! -f "$1/conf/configuration.properties" ]; then
		{ cat "$ROOT/src/main/conf/configuration.properties"; sed "s|@STUBS@|$STUBS|g" "$STUBS/rig.properties"; } > "$1/conf/configuration.properties"
		cp "$ROOT/src/main/conf/log4j.properties" "$1/conf/"
	fi
	cp "$ROOT"/target/lib/*.jar "$1/lib/" 2>/dev/null || true
	cp -r "$ROOT/target/resources" "$1/" 2>/dev/null || true
	cp "$ROOT/slave.sh" "$1/"
}

down() {
	for ns in $(ip netns list | awk '/^scanrig-/ {print $1}'); do
		ip netns pids "$ns" | xargs -r kill 2>/dev/null || true
		ip netns del "$ns"
	done
}

up() {
	down
	ip netns add scanrig-master
	ip -n scanrig-master link set lo up
	ip -n scanrig-master link add scanrig0 type bridge
	ip -n scanrig-master addr add $NET.1/24 brd + dev scanrig0
	ip -n scanrig-master link set scanrig0 up
	i=1
	while [ "$i" -le "${1:-2}" ]; do
		ip netns add scanrig-slave$i
		ip -n scanrig-slave$i link set lo up
		ip link add scanrig-s$i type veth peer name eth0 netns scanrig-slave$i
		ip link set scanrig-s$i netns scanrig-master
		ip -n scanrig-master link set scanrig-s$i master scanrig0 up
		ip -n scanrig-slave$i addr add $NET.1$i/24 brd + dev eth0
		ip -n scanrig-slave$i link set eth0 up
		i=$((i + 1))
	done
}

case "$1" in
up) up "$2" ;;
down) down ;;
prepare) prepare "$2" ;;
master)
	prepare "$RIG/master"
	cp "$STUBS/master-bat.sh" "$RIG/master/master.bat"
	cd "$RIG/master"
	exec ip netns exec scanrig-master java -Dprivileged=true -cp "conf:resources:lib/*" belleto.scanmanager.view.Launcher ;;
slave)
	prepare "$RIG/slave$2"
	exec ip netns exec "scanrig-slave$2" "$RIG/slave$2/slave.sh" ;;
repo)
	mkdir -p "$RIG/repository"
	ip netns exec scanrig-master java "$STUBS/ArchivaServer.java" 8081 "$RIG/repository" > "$RIG/repository.log" 2>&1 &
	echo "Repository stand-in started, serving $RIG/repository." ;;
publish)
	dir=$RIG/publish
	rm -rf "$dir"
	mkdir -p "$dir/conf" "$dir/lib" "$RIG/repository/belleto/scanmanager/$2"
	echo "version=$2" > "$dir/conf/configuration.properties"
	cp "$ROOT"/target/lib/*.jar "$dir/lib/"
	cp "$ROOT/slave.sh" "$dir/"
	tar czf "$RIG/repository/belleto/scanmanager/$2/scanmanager-$2-slave.tar.gz" -C "$dir" conf lib slave.sh
	echo "Slave archive $2 published." ;;
test)
	up 2
	rm -rf "$RIG/test"
	prepare "$RIG/test/master"
	cd "$ROOT"
	SCANRIG=$RIG/test mvn -B test -Djvm="$STUBS/master-ns/bin/java" -Drig.home="$RIG/test/master" ;;
*)
	sed -n '2,20p' "$0"
	exit 2 ;;
esac
