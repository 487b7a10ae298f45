/*
 * Serializable id and name pair that defaults to 0 and an empty string.
 */
package com.quadazo.ccranch.model;

import java.io.Serializable;

public class DetailViewsModel implements Serializable {
    public int id = 0;
    public String name = "";
}
