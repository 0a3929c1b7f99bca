#!/usr/bin/env python3
# Stand-in for the appliance's network script, for machines that are not the appliance. It keeps
# NIC, DNS and route configuration in a JSON state file beside it and never touches the machine's
# real network. Prints JSON on stdout; on any error exits 1 with an ApiError as JSON on stderr.
import argparse
import ipaddress
import json
import os
import sys

STATE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "net-state.json")
UNCONFIGURED = {"configMode": "UNCONFIGURED", "address": None, "gateway": None, "mtu": None}


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Parser(argparse.ArgumentParser):
    def error(self, message):
        raise Fail("INVALID_ARGUMENT", message)


def load():
    if not os.path.exists(STATE):
        return {"nics": {}, "routes": {}, "dns": {"servers": [], "searchDomains": []}}
    with open(STATE) as f:
        return json.load(f)


def save(state):
    with open(STATE, "w") as f:
        json.dump(state, f)


def nic_info(state, nic):
    if nic not in os.listdir("/sys/class/net"):
        raise Fail("NOT_FOUND", "No such NIC: " + nic)
    return dict(name=nic, **state["nics"].get(nic, UNCONFIGURED))


def check(parse, value, what):
    try:
        return parse(value)
    except ValueError:
        raise Fail("INVALID_ARGUMENT", "Invalid %s: %s" % (what, value))


def route_args(state, args):
    nic_info(state, args.nic)
    check(lambda d: ipaddress.ip_network(d, strict=False), args.destination, "destination")
    check(ipaddress.ip_address, args.gateway, "gateway")
    route = {"destination": args.destination, "gateway": args.gateway, "metric": check(int, args.metric, "metric")}
    return state["routes"].setdefault(args.nic, []), route


def run(args, state):
    if args.cmd == "nics-status":
        return [nic_info(state, nic) for nic in sorted(os.listdir("/sys/class/net"))]
    if args.cmd == "nic-status":
        return nic_info(state, args.nic)
    if args.cmd == "unconfigure-nic":
        nic_info(state, args.nic)
        state["nics"].pop(args.nic, None)
        save(state)
        return nic_info(state, args.nic)
    if args.cmd == "configure-nic":
        nic_info(state, args.nic)
        config = dict(UNCONFIGURED, configMode={"dhcp4": "DHCP_V4", "dhcp6": "DHCP_V6", "slaac": "SLAAC_V6"}.get(args.mode))
        if args.mode == "static":
            if "/" not in (args.address or ""):
                raise Fail("INVALID_ARGUMENT", "Static mode needs an address/prefix, not: %s" % args.address)
            address = check(ipaddress.ip_interface, args.address, "address")
            config = {"configMode": "STATIC_V%d" % address.version, "address": args.address,
                      "gateway": args.gateway or None, "mtu": check(int, args.mtu, "MTU") if args.mtu else None}
            if config["gateway"]:
                check(ipaddress.ip_address, args.gateway, "gateway")
        state["nics"][args.nic] = config
        save(state)
        return nic_info(state, args.nic)
    if args.cmd == "dns-status":
        return state["dns"]
    if args.cmd == "configure-dns":
        for server in args.servers:
            check(ipaddress.ip_address, server, "DNS server")
        state["dns"] = {"servers": args.servers, "searchDomains": args.search_domains}
        save(state)
        return None
    if args.cmd == "list-routes":
        nic_info(state, args.nic)
        return state["routes"].get(args.nic, [])
    routes, route = route_args(state, args)
    if args.cmd == "add-route":
        routes.append(route)
    elif route in routes:
        routes.remove(route)
    else:
        raise Fail("NOT_FOUND", "No such route on %s: %s via %s" % (args.nic, args.destination, args.gateway))
    save(state)
    return routes


def main():
    parser = Parser(prog="net.py")
    commands = parser.add_subparsers(dest="cmd", required=True)
    commands.add_parser("nics-status")
    commands.add_parser("dns-status")
    for name in ("nic-status", "unconfigure-nic", "list-routes"):
        commands.add_parser(name).add_argument("nic")
    configure = commands.add_parser("configure-nic")
    configure.add_argument("nic")
    modes = configure.add_mutually_exclusive_group(required=True)
    for mode in ("dhcp4", "dhcp6", "slaac", "static"):
        modes.add_argument("--" + mode, dest="mode", action="store_const", const=mode)
    configure.add_argument("-a", dest="address")
    configure.add_argument("-g", dest="gateway")
    configure.add_argument("-m", dest="mtu")
    dns = commands.add_parser("configure-dns")
    dns.add_argument("--servers", nargs="*", default=[])
    dns.add_argument("--search-domains", nargs="*", default=[])
    for name in ("add-route", "remove-route"):
        route = commands.add_parser(name)
        for arg in ("nic", "destination", "gateway", "metric"):
            route.add_argument(arg)
    try:
        result = run(parser.parse_args(), load())
    except Fail as e:
        json.dump({"code": e.code, "message": str(e)}, sys.stderr)
        sys.exit(1)
    if result is not None:
        json.dump(result, sys.stdout)


if __name__ == "__main__":
    main()
