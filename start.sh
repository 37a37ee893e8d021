#!/usr/bin/env bash
# Starts the stand-in server (stubs/) in a server folder, after `mvn verify` has built the jars.
#   ./start.sh FOLDER              the server loads plugins/WelsaRa.jar through plugin.yml
#   ./start.sh --bootstrap FOLDER  BukkitBootstrap launches the server and runs the modules itself
set -e
here=$(cd "$(dirname "$0")" && pwd)
mode=plugin
if [ "$1" = "--bootstrap" ]; then mode=bootstrap; shift; fi
dir=${1:-server}
cp="$here/stubs/target/bukkit-stubs-1.0.jar:$here/stubs/target/lib/*"
mkdir -p "$dir"
cd "$dir"
if [ "$mode" = bootstrap ]; then
   exec java -Dreflectlib.welsara.data_folder=WelsaRa -cp "$cp:$here/plugin/target/WelsaRa.jar" welsara.BukkitBootstrap
fi
mkdir -p plugins
cp "$here/plugin/target/WelsaRa.jar" plugins/
exec java -cp "$cp" org.bukkit.craftbukkit.Main
