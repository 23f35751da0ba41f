#!/usr/bin/env bash
# README's start command: starts the backend stand-in on this machine, then opens MainActivity in
# Robolectric with the API base pointed at it (StartRun), prints the texts of the screen the app
# settles on and, on x86_64, saves a screenshot to app/target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${PORT:-8787}"
node stubs/backend.js --port "$port" &
backend=$!
trap 'kill "$backend" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done
shot=()
case "$(uname -m)" in
  x86_64|amd64) shot=(-Drobolectric.graphicsMode=NATIVE -Dstart.screenshot="$PWD/app/target/start-screen.png") ;;
  *) echo "No screenshot on $(uname -m): Robolectric's NATIVE graphics has no library for it; the screen's texts follow." ;;
esac
mvn -B -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dvelvinor.api.base="http://127.0.0.1:$port/api/v1/" "${shot[@]}"
