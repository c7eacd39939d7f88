/*
 * Names the groups of diagnostic commands, each with a short eye catcher for output tags and a
 * readable description. It also holds the command categories whose on/off state decides which rows
 * of a group run; those flags start from JVM system properties and can later be changed globally
 * through activate, deactivate and reset.
 */
package talbetia.commands;

public enum CommandsGroup {
    DOCKER("DOCKER","Docker"),
    ESX("ESX","ESX System"),
    JCMD("JCMD","Java System"),
    KVM("KVM","KVM System"),
    OS("","Operating System"),
    XEN("XEN","XEN System");

    /**
     * Empty for OS, so OS output tags carry only the row index.
     */
    final String eye_catcher;
    final String description;

    private CommandsGroup(final String eye_catcher, final String description) {
        this.eye_catcher = eye_catcher;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public enum CommandCategory {
        monitor("Monitor"),
        osagent("Agent"),
        oscalls("NativeCallsEnabled"),
        osenv("EnvironmentEnabled"),
        oshost("HostEnabled"),
        osnet("NetworkEnabled"),
        ospid("ProcessEnabled");

        private final String prop;
        /**
         * Mutable state on the enum constant, shared by every caller in the JVM and read through
         * isActive when commands are picked.
         */
        private boolean active;

        public static void activate(final CommandCategory... modifiers) {
            for (final CommandCategory modifier : modifiers) {
                modifier.active = true;
            }
        }

        public static void deactivate(final CommandCategory... modifiers) {
            for (final CommandCategory modifier : modifiers) {
                modifier.active = false;
            }
        }

        public static void reset() {
            for (final CommandCategory modifier : values()) {
                modifier.active = Boolean.getBoolean(modifier.prop);
            }
        }

        private CommandCategory(final String prop) {
            this.prop = prop;
            this.active = Boolean.getBoolean(prop);
        }

        @Override
        public String toString() {
            return this.prop + ": " + this.active;
        }

        public boolean isActive() {
            return this.active;
        }

        public String property() {
            return this.prop;
        }
    }

}
