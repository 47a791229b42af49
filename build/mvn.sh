#!/usr/bin/env bash
# Runs Maven on a clean checkout: installs Debian's aapt2 and framework-res.apk where they are
# missing, then hands its arguments to Maven (`build/mvn.sh test` builds and runs the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res unzip
fi
mvn -B "$@"
