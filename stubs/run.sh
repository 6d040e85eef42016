#!/usr/bin/env bash
# Starts a stand-in host (Bukkit/Paper server, BungeeCord or Velocity proxy) with the built plugin
# jar installed and its config.yml pointed at the dashboard stand-in on this machine.
#   bash stubs/run.sh <bukkit|bungee|velocity> [--fresh] [StandInPlugin ...]
# --fresh starts from an empty run folder, so the plugin's first start copies the shipped
# config.yml (and stays off on its CHANGE_ME key). StandInPlugin names a folder under
# stubs/plugins (Bukkit only), e.g. LiteBans CoreProtect. DASHBOARD_PORT (8080) and DASHBOARD_KEY
# (dev-key) must match the dashboard stand-in's.
set -euo pipefail
cd "$(dirname "$0")/.."
host=${1:-}
shift || true
case $host in
    bukkit)   jar=nornero-bukkit/target/NorneRo-Bukkit-1.0.0.jar;     data=NorneRo ;;
    bungee)   jar=nornero/target/NorneRo-Bungee-1.0.0.jar;            data=NorneRo ;;
    velocity) jar=nornero-velocity/target/NorneRo-Velocity-1.0.0.jar; data=nornero ;;
    *) echo "usage: bash stubs/run.sh <bukkit|bungee|velocity> [--fresh] [StandInPlugin ...]"; exit 2 ;;
esac
dir=run/$host
fresh=false
if [ "${1:-}" = --fresh ]; then
    fresh=true
    shift
    rm -rf "$dir"
fi
mkdir -p "$dir/plugins"
rm -f "$dir"/plugins/*.jar
cp "$jar" "$dir/plugins/"
for p in "$@"; do
    cp "stubs/plugins/$p/target/$p.jar" "$dir/plugins/"
done
if ! $fresh; then
    cfg=$dir/plugins/$data/config.yml
    mkdir -p "$(dirname "$cfg")"
    [ -f "$cfg" ] || sed "s|^  type: .*|  type: \"$host\"|" nornero/src/main/resources/config.yml > "$cfg"
    sed -i -e "s|^  endpoint: .*|  endpoint: \"http://127.0.0.1:${DASHBOARD_PORT:-8080}\"|" \
           -e "s|^  key: .*|  key: \"${DASHBOARD_KEY:-dev-key}\"|" "$cfg"
fi
exec java -jar "stubs/$host/target/$host.jar" "$dir"
