// Stand-in for the platform's custom parameter key: the custom parameters of the settings (custom.*).
package kd.bos.entity.param;

public class CustomParam {
}
