/*
 * Holds one group's command table and turns it into the commands to run. Each row is {categories,
 * command line, optional distro regex}, where categories is a '|'-separated list of
 * CommandCategory names. get picks a provider class from system properties and builds it by
 * calling that class's static init(Globals) reflectively. getCommands then keeps the rows that
 * pass the EyeCatchersFilter, share a category with those currently active and match env.distro,
 * keyed by row index.
 */
package talbetia.commands;

import talbetia.commands.CommandsGroup.CommandCategory;
import talbetia.utils.Globals;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

abstract class CommandsGroupProvider {
    protected final String[][] cmds;
    protected final Globals env;
    protected final CommandsGroup grp;

    protected CommandsGroupProvider(final CommandsGroup grp, final Globals env, final String[][] cmds) {
        this.grp = grp;
        this.env = env;
        this.cmds = cmds;
    }

    /**
     * Returns null when the group's property is not true, or when init cannot be found or invoked;
     * OS is also enabled by any active category.
     */
    public static CommandsGroupProvider get(final Globals env, final CommandsGroup groupID) {
        Class<? extends CommandsGroupProvider> providerClass = null;

        switch(groupID) {
            case DOCKER:
                if (Boolean.getBoolean("Docker")) {
                    providerClass = DockerCommandsProvider.class;
                }
                break;
            case ESX:
                if (Boolean.getBoolean("ESXProbe")) {
                    providerClass = ESXCommandsProvider.class;
                }
                break;
            case JCMD:
                if (Boolean.getBoolean("JCMD") || Boolean.getBoolean("RJCMD")) {
                    providerClass = JCmdCommandsProvider.class;
                }
                break;
            case KVM:
                if (Boolean.getBoolean("KVMProbe")) {
                    providerClass = KVMCommandsProvider.class;
                }
                break;
            case OS:
                if (Boolean.getBoolean("RMTProbe") || !getEnabledCategories().isEmpty()) {
                    providerClass = OSCommandsProvider.class;
                }
                break;
            case XEN:
                if (Boolean.getBoolean("XENProbe")) {
                    providerClass = XENCommandsProvider.class;
                }
                break;
            default:
                throw new IllegalArgumentException("No implementation for " + groupID);
        }
        if (providerClass != null) {
            try {
                return providerClass.cast(providerClass.getDeclaredMethod("init", Globals.class).invoke(null, env));
            } catch (final NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                return null;
            }
        }
        return null;
    }

    public EnumSet<CommandCategory> getCategories() {
        final EnumSet<CommandCategory> result = EnumSet.noneOf(CommandCategory.class);
        for (final String[] cmd : this.cmds) {
            // Example: "oshost|monitor" adds oshost and monitor; a name that is not a constant
            // makes valueOf throw IllegalArgumentException, and an empty column adds nothing.
            for (String m : cmd[0].split("\\|")) {
                m = m.trim();
                if (!m.isEmpty()) {
                    result.add(CommandCategory.valueOf(m));
                }
            }
        }
        return result;
    }

    public Map<Integer,String[]> getCommands() {
        final String enabledModes = getEnabledCategories();

        // A TreeMap keeps rows in index order, and the index becomes the number in each output
        // tag.
        final Map<Integer,String[]> result = new TreeMap<>();

        final EyeCatchersFilter filter = EyeCatchersFilter.getFilterFor(this.grp);

        for (int idx=0; idx<this.cmds.length; idx++) {
            final String[] command = this.cmds[idx];
            if (!filter.appliesTo(idx)) {
                continue;
            }
            if (hasMatches(command[0], enabledModes)) {
                // With a known distro, a row runs only if it has no third column or the distro
                // matches that column as a regex.
                if (this.env.distro != null) {
                    final String distr = command.length >= 3 ? command[2] : null;
                    if (distr == null || this.env.distro.matches(distr)) {
                        // The command line is split on every single space; no quoting is honoured
                        // here.
                        result.put(idx, command[1].split(" "));
                    }
                } else {
                    result.put(idx, command[1].split(" "));
                }
            }
        }
        return result;
    }

    private static String getEnabledCategories() {
        final StringBuilder sb = new StringBuilder();

        for (final CommandCategory modifier : EnumSet.allOf(CommandCategory.class)) {
            if (modifier.isActive()) {
                sb.append(modifier.name()).append('|');
            }
        }

        // Drops the trailing '|': with osenv and oshost active this gives "osenv|oshost"; with
        // none active, lastIndexOf is -1 and the result is the empty string.
        return sb.substring(0, Math.max(0, sb.lastIndexOf("|")));
    }

    /**
     * finds if there are common entries in both '|'-separated lists
     */
    static boolean hasMatches(final String cmdModes, final String enabledModes) {
        if (cmdModes == null || enabledModes == null) {
            return false;
        }

        // used to match all commands
        if (cmdModes.isEmpty()) {
            return true;
        }

        // used to filter all commands
        if (enabledModes.isEmpty()) {
            return false;
        }

        // Example: "oshost|monitor" against "osenv|monitor" leaves {monitor}, so the row matches;
        // an empty row category is checked first, so such rows run even with no category active.
        final Set<String> cmdModeSet = new HashSet<>(Arrays.asList(cmdModes.split("\\|")));
        final Set<String> enabledModeSet = new HashSet<>(Arrays.asList(enabledModes.split("\\|")));

        cmdModeSet.retainAll(enabledModeSet);

        return !cmdModeSet.isEmpty();
    }
}
