#!/bin/sh
# Maven puts no AAR on a class path: unpacks each AAR's classes.jar from target/aar into
# target/classes and compiles its R class from its R.txt there, for javac and the tests.
set -e
cd target
for aar in aar/*.aar; do
    unzip -qo "$aar" classes.jar -d tmp
    unzip -qo tmp/classes.jar -d classes
    pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    mkdir -p "r/$pkg"
    unzip -p "$aar" R.txt 2>/dev/null | awk -v pkg="$pkg" '
        { line = ($1 == "int[]") ? "int[] " $3 " = {" substr($0, index($0, "{") + 1) : "int " $3 " = " $4
          if (!($2 in body)) types[n++] = $2
          body[$2] = body[$2] "        public static " line ";\n" }
        END { if (n == 0) exit
              print "package " pkg ";\npublic final class R {"
              for (i = 0; i < n; i++) printf "    public static final class %s {\n%s    }\n", types[i], body[types[i]]
              print "}" }' > "r/$pkg/R.java"
done
rm -rf tmp
javac -nowarn -d classes $(find r -name R.java -size +0)
