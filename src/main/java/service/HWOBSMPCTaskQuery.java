/*
 * When the attachment_huawei_obs_mpc parameter is "true", polls attachments that have a pending
 * transcoding task (non-empty mpctaskid, mpctaskstatus 0) and asks MpcFactory for each task's
 * result. A successful task adds a child sys_attachment row of type hls whose url points at the
 * output in the site's bucket, then marks the source row 1. Any other non-null result marks it -1.
 * A null result leaves status 0, so the row is polled again next run. Rows with status 1 or -1
 * drop out of the query, so each task is finished at most once.
 */
package service;

import beans.parameter.Parameter;

import common.ServiceController;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import utility.huawei.obs.BucketFile;
import utility.huawei.obs.mpc.MpcFactory;
import utility.huawei.obs.mpc.MpcFile;

public class HWOBSMPCTaskQuery extends ServiceController {
    @Override
    public void serviceRun() throws Exception {
        if (Parameter.get("attachment_huawei_obs_mpc").equalsIgnoreCase("true")) {
            Rows rows = dbConnect.runSqlQuery("select siteid,attachmentid,mpctaskid,postfix,document,url from sys_attachment where ifnull(mpctaskid,'') !='' and mpctaskstatus=0");
            for (Row row : rows) {
                long attachmentid = row.getLong("attachmentid");
                String mpctaskid = row.getString("mpctaskid");
                String siteid = row.getString("siteid");
                String postfix = row.getString("postfix");
                String document = row.getString("document");
                MpcFactory mpcFactory = new MpcFactory();
                MpcFile mpcFile = mpcFactory.queryTranscodingTask(mpctaskid);
                if (mpcFile != null) {
                    if (mpcFile.isSuccessed()) {
                        InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_attachment");
                        insertSQL.setValue("parentid", attachmentid);
                        insertSQL.setValue("attachmentid", createTableID("sys_attachment"));
                        insertSQL.setValue("siteid", siteid);
                        insertSQL.setValue("createby", "admin");
                        insertSQL.setValue("type", "hls");
                        insertSQL.setValue("postfix", postfix);
                        // The output object key goes in serialnumber, and the url joins that key
                        // and the output file name with "/" before BucketFile resolves it for the
                        // site.
                        insertSQL.setValue("serialnumber", mpcFile.getObject());
                        insertSQL.setValue("document", document);
                        insertSQL.setValue("url", new BucketFile(siteid).getFileUrl(mpcFile.getObject() + "/" + mpcFile.getOutput_file_name()));
                        insertSQL.setValue("contentlength", 0);
                        insertSQL.insert();
                        // Setting status 1 after the insert takes the source row out of the
                        // pending query.
                        dbConnect.runSqlUpdate("update sys_attachment set mpctaskstatus=1 where attachmentid=" + attachmentid);
                    } else {
                        dbConnect.runSqlUpdate("update sys_attachment set mpctaskstatus=-1 where attachmentid=" + attachmentid);
                    }
                }
            }
        }
    }
}
