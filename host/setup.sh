#!/usr/bin/env bash
# Lays out an Eclipse 4.26 host in a folder: Debian's Eclipse bundles (/usr/lib/eclipse/plugins),
# a few OSGi jars from /usr/share/java, the bundles of host/pom.xml from Maven Central, and the
# given extra jars (the plug-in, the test fragment), listed in <folder>/configuration/config.ini.
# Usage: host/setup.sh <folder> <extra jar>...
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
host="$(mkdir -p "$1" && cd "$1" && pwd)"
shift
mkdir -p "$host/central" "$host/configuration"
# Drop the caches of earlier runs (the extension registry's survives osgi.clean).
rm -rf "$host/configuration/org.eclipse."*
if [ ! -e "$host/central/.done" ]; then
  case "$(uname -m)" in aarch64|arm64) swt=org.eclipse.swt.gtk.linux.aarch64 ;; *) swt=org.eclipse.swt.gtk.linux.x86_64 ;; esac
  mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DexcludeTransitive=true \
      -Dswt.fragment="$swt" -DoutputDirectory="$host/central"
  touch "$host/central/.done"
fi
jars=(/usr/lib/eclipse/plugins/*.jar)
for j in batik-css-1.16.jar batik-util-1.16.jar batik-i18n-1.16.jar batik-gui-util-1.16.jar \
         batik-constants.jar atinject-jsr330-api-1.0.jar xml-apis-ext.jar commons-jxpath.jar; do
  jars+=("/usr/share/java/$j")
done
jars+=("$host"/central/*.jar)
for j in "$@"; do jars+=("$(cd "$(dirname "$j")" && pwd)/$(basename "$j")"); done
framework="" launcher="" bundles=""
for j in "${jars[@]}"; do
  [ -e "$j" ] || { echo "setup.sh: missing $j (see .ci/run for the packages)" >&2; exit 1; }
  case "$(basename "$j")" in
    org.eclipse.osgi_*.jar) framework="$j"; continue ;;
    org.eclipse.equinox.launcher_*.jar) launcher="$j"; continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common_*|org.eclipse.equinox.event-*) start="@2:start" ;;
    org.eclipse.core.runtime_*) start="@start" ;;
    *) start="" ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$start"
done
cat > "$host/configuration/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles.defaultStartLevel=4
osgi.bundles=$bundles
osgi.clean=true
INI
echo "$launcher" > "$host/launcher"
