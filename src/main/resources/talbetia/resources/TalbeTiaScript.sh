#!/bin/bash
# Written by TalbeTia (-DGenerateScript=true). Run it with bash; what it prints is also written to
# TalbeTiaScript.log, which is the file to return.
if [ -z "$TALBETIA_LOGGED" ]; then
    TALBETIA_LOGGED=yes bash "$0" "$@" 2>&1 | tee TalbeTiaScript.log
    exit "${PIPESTATUS[0]}"
fi
DONE=no

# line started|complete: the header line of the group $GRP
line() {
    local n=$(( ${#GRP} < 75 ? 80 - ${#GRP} : 5 ))
    echo "-- $GRP $(printf '%*s' "$n" '' | tr ' ' '-')  [$1 $(date)]"
}

# run_group DESCRIPTION EYE: runs each "INDEX COMMAND..." line of its standard input
run_group() {
    local idx cmd tag
    GRP="$1 Commands"
    line started
    while read -r idx cmd; do
        tag="[${2:+$2 }$idx] "
        echo "$tag$(date | tr -d '\n'); Calling $1 Command: $tag$cmd"
        (sh -c "$cmd" < /dev/null 2>&1; echo "ExitCode: $?") | sed "s/^/$tag/"
        echo
    done
    line complete
}

