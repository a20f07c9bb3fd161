#!/usr/bin/env bash
# Stand-in for the origin-ASN DNS zone the ISP lookup asks (dasu.asn.dns, dasu.asn.zone): Debian's
# dnsmasq (the executable, no system service, no DHCP) serving one TXT record,
# "AS | prefix | country | registry | date", for the public address as the host stand-in finds it
# (the source address of the route outward): a private-use AS and the prefix of the interface that
# holds the address. Runs in the background; starting it again restarts it, as the address may
# have changed.
#
#   bash stubs/asn-dns.sh         (re)starts it
#   bash stubs/asn-dns.sh stop    stops it
set -eu
here="$(cd "$(dirname "$0")/.." && pwd)"
setting() { sed -n "s/^dasu\.asn\.$1=//p" "$here/src/main/resources/dasu.properties.default" | tail -n 1; }
dns=$(setting dns) zone=$(setting zone)
pidfile="${TMPDIR:-/tmp}/dasu-asn-dns-stand-in.pid"
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
	kill "$(cat "$pidfile")"
	# dnsmasq removes its pid file as it ends
	for i in $(seq 1 50); do [ -f "$pidfile" ] || break; sleep 0.1; done
fi
rm -f "$pidfile"
[ "${1:-}" = stop ] && exit 0
address=$(ip -4 route get 192.0.2.1 | sed -n 's/.* src \([0-9.]*\).*/\1/p')
prefix=$(python3 -c 'import ipaddress, sys; print(ipaddress.ip_interface(sys.argv[1]).network)' \
	"$(ip -o -4 addr show | awk -v a="$address" '{ split($4, p, "/"); if (p[1] == a) print $4 }' | head -n 1)")
name=$(echo "$address" | awk -F. '{ print $4 "." $3 "." $2 "." $1 }').$zone
dnsmasq --conf-file=/dev/null --no-resolv --no-hosts --no-poll --bind-interfaces \
	--listen-address="${dns%:*}" --port="${dns##*:}" --pid-file="$pidfile" \
	--log-facility="${TMPDIR:-/tmp}/dasu-asn-dns-stand-in.log" \
	--txt-record="$name,64512 | $prefix | ZZ | stand-in | $(date +%F)"
for i in $(seq 1 50); do ss -lun | grep -q " $dns " && break; sleep 0.1; done
ss -lun | grep -q " $dns "
echo "ASN DNS stand-in serves $name TXT \"64512 | $prefix | ...\" on $dns (pid $(cat "$pidfile"))"
