/*
 * Holds a single pin string as its only field.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class PinWrapper extends BaseModel {
    public String pin;
}
