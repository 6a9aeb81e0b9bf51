/*
 * MQ servers take MQ_SERVER, and database links whose group is neither of the two named ones take
 * BIZ_OTHER.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 许可分组
 */
public enum GroupCategory {
    MQ_SERVER, BIZ_WEBAPI, BIZ_DEDICATED, BIZ_OTHER
}
