#!/usr/bin/env bash
# Runs N devices at once, each a process of the start (Start) in its own network namespace dev<i>
# with the address 10.77.0.<i>, all joined on one bridge, and each with its own storage folder
# target/devices/dev<i> whose Collaborative/Files/demo_ip.txt lists the other devices' addresses.
# Usage (as root, with iproute2):
#   DEVICE1='-Dstart.actions=...' DEVICE2='...' start/devices.sh N [-Dstart.<setting>=<value> ...]
# The settings after N go to every device, DEVICE<i> to device i only (quote values with spaces
# inside it, as in a shell command line). Each device prints to target/devices/dev<i>.log and
# leaves its last screen in target/devices/dev<i>.png.
set -eu
n=$1
shift
cd "$(dirname "$0")/.."
mvn -q test-compile
cleanup() {
	for i in $(seq 1 "$n"); do ip netns del "dev$i" 2>/dev/null || true; done
	ip link del devbr 2>/dev/null || true
}
cleanup
trap cleanup EXIT
ip link add devbr type bridge
ip link set devbr up
for i in $(seq 1 "$n"); do
	ip netns add "dev$i"
	ip link add "veth$i" type veth peer name eth0 netns "dev$i"
	ip link set "veth$i" master devbr up
	ip netns exec "dev$i" ip addr add "10.77.0.$i/24" dev eth0
	ip netns exec "dev$i" ip link set eth0 up
	ip netns exec "dev$i" ip link set lo up
	rm -rf "target/devices/dev$i"
	mkdir -p "target/devices/dev$i/Collaborative/Files"
	for j in $(seq 1 "$n"); do
		[ "$j" = "$i" ] || echo "10.77.0.$j"
	done > "target/devices/dev$i/Collaborative/Files/demo_ip.txt"
done
for i in $(seq 1 "$n"); do
	own=DEVICE$i
	eval "ip netns exec dev$i mvn -o -q surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
		-DreportsDirectory=target/devices/dev$i-reports -Dstart.storage=target/devices/dev$i \
		-Dstart.ip=10.77.0.$i -Dstart.png=target/devices/dev$i.png \"\$@\" ${!own:-}" \
		> "target/devices/dev$i.log" 2>&1 &
done
wait
for i in $(seq 1 "$n"); do
	echo "== dev$i (10.77.0.$i)"
	grep -E '^(ACTIVITY|TOAST|DIALOG|PICK|PICKED|ACTION|PROCESS|ORIENTATION|PNG) ' "target/devices/dev$i.log" || true
done
