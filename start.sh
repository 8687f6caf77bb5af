#!/usr/bin/env bash
# Starts an applet in its host, IcedTea-Web: bash start.sh coolcam|evocam [-param name=value ...]
# Serves the built jar, its JNLP and the webcam stand-in's webcam.jpg over http on 127.0.0.1,
# then ends the server and the stand-in when javaws ends.
set -eu
cd "$(dirname "$0")"
name=$1; shift
module=$(dirname */"$name.jnlp")
dir=$module/target/run
port=$(sed -n 's|.*codebase="http://127.0.0.1:\([0-9]*\)/".*|\1|p' "$module/$name.jnlp")
mkdir -p "$dir"
cp "$module/target/$name.jar" "$module/$name.jnlp" "$dir/"
java stubs/Webcam.java "$dir" & webcam=$!
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir" >/dev/null 2>&1 & server=$!
trap 'kill $webcam $server 2>/dev/null' EXIT
sleep 2
javaws "$@" -jnlp "http://127.0.0.1:$port/$name.jnlp"
