#!/bin/sh
# Lists the R.<type>.<name> references of the given sources (default: every built source), one per line.
cd "$(dirname "$0")/.."
if [ $# -eq 0 ]; then set -- $(find target/built-src -name '*.kt' -o -name '*.java'); fi
grep -hoE '\bR\.(string|drawable|layout|id|color|dimen|style|array|mipmap|menu|xml|raw|anim|animator|styleable|font|integer|bool|plurals)\.[A-Za-z0-9_]+' "$@" | sort -u
