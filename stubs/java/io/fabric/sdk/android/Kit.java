// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), the base type of the kits passed to
// Fabric.with. No members.
package io.fabric.sdk.android;

public abstract class Kit {
}
