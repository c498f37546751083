/*
 * Builds public object URLs for a storage bucket whose name and endpoint are read from
 * sys_parameter when the object is constructed.
 */
package utility.huawei.obs;

import beans.parameter.Parameter;
import common.YosException;

/**
 * 华为云OBS桶文件，桶设置见 sys_parameter
 */
public class BucketFile {
    private final String bucketname;
    private final String endpoint;

    public BucketFile(String siteid) throws YosException {
        bucketname = Parameter.get("huawei_obs_bucketname");
        endpoint = Parameter.get("huawei_obs_endpoint");
    }

    public String getFileUrl(String objectKey) {
        // The bucket name becomes the first host label in front of the endpoint, and the object
        // key follows the first slash without encoding.
        return "https://" + bucketname + "." + endpoint + "/" + objectKey;
    }
}
