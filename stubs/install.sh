#!/bin/sh
# Run as root: installs what NetworkManager runs on this machine. Debian's sudo (and python3 at
# /usr/bin, where sudo finds it), the stand-in network script at the path NetworkManager names,
# and the stand-in hostnamectl where the real one cannot answer.
set -e
cd "$(dirname "$0")"
if ! command -v sudo >/dev/null || [ ! -x /usr/bin/python3 ]; then
  apt-get update -qq && apt-get install -y -qq sudo python3 >/dev/null
fi
install -D -m 755 net.py /opt/vmware/h4/bin/net.py
if grep -qs stand-in /usr/bin/hostnamectl || ! /usr/bin/hostnamectl --static status >/dev/null 2>&1; then
  install -m 755 hostnamectl /usr/bin/hostnamectl
fi
