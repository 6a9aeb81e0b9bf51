package kd.isc.iscb.platform.core.task.dataone;

/**
 * Marks the dataone push handlers.
 */
public interface Const {
}
