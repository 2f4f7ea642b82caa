#!/bin/bash
# Starts the app the way it runs here: the upload stand-in on the port the app's upload_url names,
# then the launcher activity under Robolectric, the app's host on this machine.
set -e
cd "$(dirname "$0")/.."
folder="${1:-target/shoutouts}"
java stubs/backend/UploadServer.java 8089 "$folder" &
server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=MainActivityTest#launchShowsHeroAndTiles
