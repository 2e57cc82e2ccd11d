#!/usr/bin/env bash
# Starts the app as a user does, with Robolectric as its host: every launcher entry is opened and
# what it shows is printed (src/test/.../StartApp.java). LocalRadioServer, the stand-in stream
# server, runs beside it. Pictures are drawn only where Robolectric's native graphics exist (x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
if [ "$(uname -m)" = x86_64 ]; then mode=NATIVE; fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
