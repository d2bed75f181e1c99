// Stand-in for the platform's script deployer; only its class loader is used here.
package kd.bos.metadata.deploy;

public class DeployScriptBinder {
}
