package io.left.idatashare.app.model;

/**
 * Bytes a consumer account has used, stored in data_usages under duId until the server
 * acknowledges them.
 */
public final class UsageRecord {
    public long duId;
    public long consumedData;
    public String userAccountId;

    public UsageRecord() {
    }

    public UsageRecord(UsageRecord other) {
        this.duId = other.duId;
        this.consumedData = other.consumedData;
        this.userAccountId = other.userAccountId;
    }
}
