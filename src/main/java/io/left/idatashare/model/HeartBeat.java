/*
 * Serializable record of an account id and its used data count, with a fixed serialVersionUID.
 */
package io.left.idatashare.model;

import java.io.Serializable;

public class HeartBeat implements Serializable {
    public static final long serialVersionUID = 102052098100053102L;
    public String userAccountId;
    public long usedData;
}
