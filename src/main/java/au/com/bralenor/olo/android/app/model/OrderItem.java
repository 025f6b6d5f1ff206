/*
 * Serializable order line holding a name, a quantity and a list of changes, with helpers that pick
 * changes by literal type and action strings. Every helper iterates the changes list, so
 * setChanges must have been given a list before any helper is called.
 */
package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderItem implements Serializable {

    private String name;
    private Integer quantity;
    private List<OrderItemChange> changes;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Integer getQuantity() {
        return quantity;
    }
    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
    public List<OrderItemChange> getChanges() {
        return changes;
    }
    public void setChanges(List<OrderItemChange> changes) {
        this.changes = changes;
    }

    /**
     * Returns the first change with type Crust and action Add, or null when none matches; any
     * later match is ignored. The literal-first equals means a change with a null type or action
     * simply fails to match.
     */
    public OrderItemChange getChangeInCrust(){
        for (OrderItemChange change : changes) {
            if ("Crust".equals(change.getType()) && "Add".equals(change.getAction())) {
                return change;
            }
        }
        return null;
    }
    public OrderItemChange getChangeInSauce(){
        for (OrderItemChange change : changes) {
            if ("Sauce".equals(change.getType()) && "Add".equals(change.getAction())) {
                return change;
            }
        }
        return null;
    }

    /**
     * Collects every Topping change with action Add, in list order, into a new list. The result is
     * empty rather than null when nothing matches.
     */
    public List<OrderItemChange> getAddedToppings(){
        List<OrderItemChange> tops  = new ArrayList<>();
        for (OrderItemChange change : changes) {
            if ("Topping".equals(change.getType()) && "Add".equals(change.getAction())) {
                tops.add(change);
            }
        }
        return tops;
    }
}
