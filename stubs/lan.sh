#!/bin/sh
# Stand-in for the phone's Wi-Fi (not the real network): a network namespace with loopback and a
# veth pair whose end arcade0 carries 192.168.77.1/24, 192.168.77.2 and 192.168.77.3 for stand-in
# devices. It has no route out. Runs its arguments inside; made once, as root.
set -e
ns=wledarcade-lan
if ! ip netns list | grep -qw "$ns"; then
    ip netns add "$ns"
    ip -n "$ns" link set lo up
    ip -n "$ns" link add arcade0 type veth peer name arcade1
    for a in 1 2 3; do ip -n "$ns" addr add "192.168.77.$a/24" dev arcade0; done
    ip -n "$ns" link set arcade0 up
    ip -n "$ns" link set arcade1 up
fi
exec ip netns exec "$ns" "$@"
