#!/bin/bash
# runAgentMode.sh: started by the agent (-javaagent:TalbeTia.jar=MonitorMode) in the folder of
# TalbeTia.jar. Starts talbetia.MonitorMode in a JVM of its own; nobody reads this script's output,
# so the monitor writes to runAgentMode.log in this folder.
cd "$(dirname "$0")" || exit 1
exec java -cp TalbeTia.jar talbetia.MonitorMode > runAgentMode.log 2>&1
