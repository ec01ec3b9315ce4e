/*
 * Checks TasksHelper.isChildrenTime against group tasks in the ChildFixtures database at the fixed
 * 10:00. Tasks that have not started, have ended, are for another day, have no task items or are
 * inactive do not count; one task of another child starting at 10:00 does.
 */
package kz.meltarex.uspevayka.helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.database.DBHelper;

import static kz.meltarex.uspevayka.ChildFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.ChildFixtures.addChild;
import static kz.meltarex.uspevayka.ChildFixtures.addGroupTask;
import static kz.meltarex.uspevayka.ChildFixtures.dayMask;
import static kz.meltarex.uspevayka.ChildFixtures.db;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TasksHelper.isChildrenTime at 10:00 local time. */
@RunWith(RobolectricTestRunner.class)
public class TasksHelperTest {

    @Before
    public void setUp() {
        ChildFixtures.setUp();
    }

    @After
    public void tearDown() {
        ChildFixtures.tearDown();
    }

    @Test
    public void childrenTimeIsWhileAnActiveGroupTaskOfAnyChildRunsToday() {
        DBHelper db = db();
        // An empty database has no children time.
        assertFalse(TasksHelper.isChildrenTime(db));

        int ann = addChild("Ann", null);
        addGroupTask(ann, "Later", ALL_DAYS, "13:00", "14:00", null, "Read");
        // It ends at 9:59, one minute before the check.
        addGroupTask(ann, "Ended", ALL_DAYS, "8:00", "9:59", null, "Read");
        addGroupTask(ann, "Not today", dayMask(1), "9:00", "11:00", null, "Read");
        // Given no task items, unlike the others.
        addGroupTask(ann, "No tasks", ALL_DAYS, "9:00", "11:00", null);
        int inactive = addGroupTask(ann, "Inactive", ALL_DAYS, "9:00", "11:00", null, "Read");
        // Same times as a counting task, so only the inactive flag keeps it out.
        db.update().groupTaskIsActive(inactive, false);
        assertFalse(TasksHelper.isChildrenTime(db));

        // A start equal to the current time counts.
        addGroupTask(addChild("Ben", null), "Starts now", ALL_DAYS, "10:00", "11:00", null, "Wash");
        assertTrue(TasksHelper.isChildrenTime(db));
    }
}
