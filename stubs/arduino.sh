#!/usr/bin/env bash
# Stand-in for the Arduino's serial line: a pseudo-terminal linked at $PORT (default
# /dev/ttyACM0, which needs root) tied to stubs/Arduino.java, until stopped.
#   stubs/arduino.sh SIGNAL [LOW|HIGH]
set -euo pipefail
PORT=${PORT:-/dev/ttyACM0}
stubs=$(cd "$(dirname "$0")" && pwd)
exec socat PTY,link="$PORT",raw,echo=0 EXEC:"java $stubs/Arduino.java $*"
