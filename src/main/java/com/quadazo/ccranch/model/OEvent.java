package com.quadazo.ccranch.model;

import java.io.Serializable;

/**
 * Event entry of EventResponse and PushEvent. No code reads its contents, so it maps no keys;
 * Gson accepts any JSON object for it.
 */
public class OEvent implements Serializable {
}
