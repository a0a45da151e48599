/*
 * Wraps a response that lists magazines in a single magazines field.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class MagazineListResult extends BaseModel {
    public List<Magazine> magazines;
}
