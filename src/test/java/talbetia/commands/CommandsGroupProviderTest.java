/*
 * Checks how a commands group picks its rows. hasMatches compares pipe-separated category lists,
 * and the OS rows are kept only for the activated category. The Distro property narrows rows that
 * carry a pattern. The Filter property is parsed into row numbers that limit only the OS group.
 * Distro, Filter and the active categories are process-wide state, so reset clears all three
 * before and after every test.
 */
package talbetia.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import talbetia.commands.CommandsGroup.CommandCategory;
import talbetia.process.ProcessUtils;
import talbetia.utils.Globals;
import talbetia.utils.JVMInfo;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How a group chooses its rows: categories, Distro patterns and the Filter setting.
 */
public class CommandsGroupProviderTest {

    @Before
    @After
    public void reset() {
        System.clearProperty("Distro");
        System.clearProperty("Filter");
        CommandCategory.reset();
    }

    private static Map<Integer, String[]> osCommands() {
        // Builds Globals from this JVM's own process info. Each call re-runs
        // OSCommandsProvider.init, so the rows reflect whatever Distro and category settings are
        // in force at that moment.
        Globals env = new Globals(ProcessUtils.getLocalProcessInfo(JVMInfo.getDefault().getPID()), null);
        return OSCommandsProvider.init(env).getCommands();
    }

    @Test
    public void hasMatchesComparesTheCategoryLists() {
        // An empty first list matches anything. A non-empty first list never matches an empty
        // second one. One shared name, such as osagent, is enough for a match, and a null first
        // list gives false.
        assertTrue(CommandsGroupProvider.hasMatches("", ""));
        assertTrue(CommandsGroupProvider.hasMatches("", "osenv"));
        assertFalse(CommandsGroupProvider.hasMatches("osenv", ""));
        assertTrue(CommandsGroupProvider.hasMatches("osnet|osagent", "osagent|oshost"));
        assertFalse(CommandsGroupProvider.hasMatches("oshost|monitor", "osenv|osnet"));
        assertFalse(CommandsGroupProvider.hasMatches(null, "osenv"));
    }

    @Test
    public void getCommandsKeepsTheRowsOfTheActiveCategories() {
        CommandCategory.activate(CommandCategory.osnet);
        Map<Integer, String[]> rows = osCommands();
        assertArrayEquals(new String[]{"hostname"}, rows.get(0));
        assertArrayEquals(new String[]{"netstat", "-ntap"}, rows.get(18));
        // With only osnet active, rows 0, 17 and 18 are present and rows 1 and 10 are absent.
        assertTrue(rows.containsKey(17));
        assertFalse(rows.containsKey(1) || rows.containsKey(10));
    }

    @Test
    public void distroKeepsTheRowsWithoutAPatternAndThoseItMatches() {
        CommandCategory.activate(CommandCategory.osenv);
        // Without Distro, rows 1, 3, 19 and 69 are all kept. Row 1 survives both Distro values
        // below, while 3 and 69 swap, so each value selects a different set of patterned rows.
        assertTrue(osCommands().keySet().containsAll(Arrays.asList(1, 3, 19, 69)));
        System.setProperty("Distro", "debian");
        Map<Integer, String[]> rows = osCommands();
        assertTrue(rows.containsKey(1) && rows.containsKey(69));
        assertFalse(rows.containsKey(3) || rows.containsKey(19));
        System.setProperty("Distro", "3.10.0-327.el7.x86_64");
        rows = osCommands();
        assertTrue(rows.containsKey(3) && rows.containsKey(1));
        assertFalse(rows.containsKey(69));
    }

    @Test
    public void filterSettingChoosesOperatingSystemRowsOnly() {
        // Brackets and spaces around entries are accepted. The OS filter then applies only to 3, 7
        // and 12, while the DOCKER group still applies to row 1.
        System.setProperty("Filter", "[3, 7,12]");
        EyeCatchersFilter os = EyeCatchersFilter.getFilterFor(CommandsGroup.OS);
        assertTrue(os.appliesTo(3) && os.appliesTo(7) && os.appliesTo(12));
        assertFalse(os.appliesTo(1) || os.appliesTo(71));
        assertTrue(EyeCatchersFilter.getFilterFor(CommandsGroup.DOCKER).appliesTo(1));
        // An empty list sets no limit, so any OS row, such as 5, applies.
        System.setProperty("Filter", "[]");
        assertTrue(EyeCatchersFilter.getFilterFor(CommandsGroup.OS).appliesTo(5));
        // An empty entry between commas makes getFilterFor throw NumberFormatException instead of
        // skipping it.
        System.setProperty("Filter", "3,,4");
        try {
            EyeCatchersFilter.getFilterFor(CommandsGroup.OS);
            fail("an empty entry is not a row");
        } catch (NumberFormatException expected) {
            // as documented
        }
    }
}
