package talbetia.commands;

import talbetia.utils.Globals;

final class DockerCommandsProvider extends CommandsGroupProvider {

    private DockerCommandsProvider(final Globals env, final String[][] cmds) {
        super(CommandsGroup.DOCKER, env, cmds);
    }

    public static DockerCommandsProvider init(final Globals env) {
        // Every row has an empty category, so all of them run once the group is enabled. The rows
        // share talbetia.tmp in the working directory: each ps or find overwrites it, the
        // xargs row after it reads it, and the last row deletes it, so the order of rows matters.
        // xargs -r runs nothing when the file is empty, and pipefail keeps the exit status of
        // docker ps from being hidden by tee.
        final String[][] cmds = {
            { "", "docker info" },
            { "", "docker images" },
            { "", "docker ps" },
            { "", "set -o pipefail; docker ps -q | tee talbetia.tmp" },
            { "", "xargs -r -a talbetia.tmp docker inspect" },
            { "", "xargs -r -a talbetia.tmp docker top" },
            { "", "find /cgroup/memory/docker -fprint talbetia.tmp" },
            { "", "xargs -r -a talbetia.tmp tail -v 2>/dev/null " },
            { "", "find /cgroup/cpu/docker -fprint talbetia.tmp" },
            { "", "xargs -r -a talbetia.tmp tail -v 2>/dev/null" },
            { "", "find /cgroup/cpuacct/docker -fprint talbetia.tmp" },
            { "", "xargs -r -a talbetia.tmp tail -v 2>/dev/null" },
            { "", "rm -f talbetia.tmp" },
        };
        return new DockerCommandsProvider(env, cmds);
    }
}
