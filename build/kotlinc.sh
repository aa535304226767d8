#!/usr/bin/env bash
# Compiles the Kotlin sources (main or test) with the shaded Kotlin compiler and the Compose plugin
# (its jar is built against the shaded compiler, which kotlin-maven-plugin does not use).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mode=$1; plugin=$2
cp_of() { tr ':' '\n' <"$1" | grep -v '\.aar$' | paste -sd: -; }
friends=()
if [ "$mode" = main ]; then
  # stubs/app: stand-ins that the app itself calls (built with it)
  sources=("$t/build-src" "$t/generated-sources/r"); [ -d "$base/stubs/app" ] && sources+=("$base/stubs/app")
  classpath="$(cp_of "$t/classpath-main.txt"):$t/classes"; out="$t/classes"
  rm -rf "$t/classes/fr"  # no class of a file now kept out may linger and hide its callers' errors
else
  # stubs/host: what stands around the app under Robolectric (server stand-in, shadows, the start command)
  sources=(); for d in "$base/src/test/java" "$base/stubs/host"; do [ -d "$d" ] && sources+=("$d"); done
  [ ${#sources[@]} -gt 0 ] || exit 0
  classpath="$(cp_of "$t/classpath-test.txt"):$t/classes:$t/test-aar-classes"; out="$t/test-classes"
  friends=(-Xfriend-paths="$t/classes")  # tests see the app's internal declarations
fi
mkdir -p "$out"
exec java -Xmx4g -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 17 -module-name "jaldeza-$mode" -nowarn "$plugin" "${friends[@]}" \
  -cp "$classpath" -d "$out" "${sources[@]}"
