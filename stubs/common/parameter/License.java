// 替身（stand-in）：代替厂商的授权证书。此处无法签发证书，始终为开发证书，没有任何设置能改变它。
package common.parameter;

public class License {

    public static License get() {
        return new License();
    }

    public String getLicenseType() {
        return "Development Certificate";
    }
}
