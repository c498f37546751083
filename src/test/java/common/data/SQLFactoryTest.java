/*
 * Checks the SQL text that SQLFactory builders produce and how that SQL behaves on the test
 * database started by TestStart. It covers quoting and escaping of values, IN lists that include
 * an unknown value or are empty, and inserts guarded by a where condition.
 */
package common.data;

import common.ServiceController;
import common.TestStart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static common.TestStart.db;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SQLFactoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestStart.start();
    }

    @Test
    void valuesAreQuotedAndEscaped() throws Exception {
        InsertSQL insertSQL = SQLFactory.createInsertSQL(db, "sys_parameter");
        insertSQL.setValue("name", "quote's \\ test");
        insertSQL.setValue("value", null);
        // A single quote and a backslash are each doubled, and null is written bare.
        assertEquals("insert into sys_parameter (name,value) values ('quote''s \\\\ test',null)", insertSQL.getSQL());
        insertSQL.insert();
        assertTrue(SQLFactory.createQuerySQL(db, "sys_parameter").setWhere("name", "quote's \\ test").setWhere("value is null").query().isNotEmpty());

        // true becomes 1, the enum is quoted by name, the long stays bare, and a Date becomes a
        // quoted date-time string.
        UpdateSQL updateSQL = SQLFactory.createUpdateSQL(db, "sys_services").setValue("isused", true).setValue("type", ServiceController.RunType.day).setValue("count", 2L).setValue("lastruntime", new Date(0));
        // setUniqueid(7) becomes the where clause on the table's id column, serviceid.
        assertEquals("update sys_services set isused=1,type='day',count=2,lastruntime='" + common.BaseClass.getDateTime_Str(0) + "' where serviceid=7",
                updateSQL.setUniqueid(7).getSQL());
    }

    @Test
    void emptyInListMatchesNothing() throws Exception {
        // The unknown value matches no row, so only SystemHeartBeat counts.
        assertEquals(1, SQLFactory.createQuerySQL(db, "sys_services").setWhere("classname", List.of("SystemHeartBeat", "Nothing")).query().size());
        // An empty list becomes the always-false 1=2, so the statement matches no row rather than
        // being an invalid in ().
        assertEquals("delete from sys_services where 1=2", SQLFactory.createDeleteSQL(db, "sys_services").setWhere("classname", new ArrayList<String>()).getSQL());
        assertTrue(SQLFactory.createQuerySQL(db, "sys_services").setWhere("classname", new ArrayList<String>()).query().isEmpty());
    }

    @Test
    void insertWithWhereInsertsOnlyWhenTrue() throws Exception {
        // On the second pass the not-exists condition is false, so no row is inserted and one row
        // remains.
        for (int i = 0; i < 2; i++) {
            InsertSQL insertSQL = SQLFactory.createInsertSQL(db, "w_topics_statistics");
            insertSQL.setValue("topic", "once/only");
            insertSQL.setDateValue("`date`");
            insertSQL.setWhere("not exists(select * from w_topics_statistics where topic='once/only')");
            insertSQL.insert();
        }
        assertEquals(1, TestStart.query("select * from w_topics_statistics where topic='once/only'").size());
    }
}
