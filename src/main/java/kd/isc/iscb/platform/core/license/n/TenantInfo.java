/*
 * The grant fields are fixed at construction, while seat usage and the registered accounts are
 * filled in afterwards by IscLicenseUtil.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * The tenant's licence grant and the accounts whose connections use it.
 */
public class TenantInfo {

    private final String id;
    private final String fileType;
    private final String licenseVersion;
    private final Timestamp expiredDate;
    private final int totalLicenseCount;
    /**
     * Stays 0 until setUsedLicenseCount, which IscLicenseUtil calls once after handing out seats.
     */
    private int usedLicenseCount;
    private AccountInfo currentAccount;
    /**
     * Sized for the single account IscLicenseUtil registers; registering the same account id again
     * replaces the earlier entry.
     */
    private final Map<String, AccountInfo> accounts = new HashMap<>(1);

    public TenantInfo(String id, String fileType, String licenseVersion, Timestamp expiredDate, int totalLicenseCount) {
        this.id = id;
        this.fileType = fileType;
        this.licenseVersion = licenseVersion;
        this.expiredDate = expiredDate;
        this.totalLicenseCount = totalLicenseCount;
    }

    public String getId() {
        return id;
    }

    public String getFileType() {
        return fileType;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public Timestamp getExpiredDate() {
        return expiredDate;
    }

    public int getTotalLicenseCount() {
        return totalLicenseCount;
    }

    public int getUsedLicenseCount() {
        return usedLicenseCount;
    }

    public void setUsedLicenseCount(int usedLicenseCount) {
        this.usedLicenseCount = usedLicenseCount;
    }

    /**
     * Derived on each call: 5 seats with 4 used gives 1, and with no grant both counts are 0, so
     * the result is 0.
     */
    public int getUnusedLicenseCount() {
        return totalLicenseCount - usedLicenseCount;
    }

    public Map<String, AccountInfo> getAccounts() {
        return accounts;
    }

    public AccountInfo getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Besides making the account current, files it under its id so getAccounts contains it.
     */
    public void setCurrentAccount(String accountId, AccountInfo account) {
        this.currentAccount = account;
        accounts.put(accountId, account);
    }
}
