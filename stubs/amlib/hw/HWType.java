// Stand-in for the reader maker's driver library (amlib), which no registry serves.
package amlib.hw;

public enum HWType {
    eUSB
}
