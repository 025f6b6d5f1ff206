/*
 * Holds a grammar as two maps keyed by ID, one of word slots and one of constraints, and turns it
 * to and from JSON. createGrammar and createFromJSON build it, and toJSON writes it back. Each
 * stored entry is what the item's copy() returned, not the caller's object. createFromJSON parses
 * both arrays and then calls createGrammar, so duplicate IDs are rejected the same way on both
 * paths. Word lists are attached after construction through attachWordList, which acts on the
 * stored slot copies.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.Checker;
import NinaCore.JSONCompliant;
import NinaCore.JSONObjectBuilder;
import NinaCore.Logger;
import NinaCore.WordList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grammar
  implements JSONCompliant
{
  /**
   * Keyed by each slot's getId(). getWordSlotByName and attachWordList look slots up by this key.
   */
  private final HashMap<String, WordSlot> wordSlotMap;
  private final HashMap<String, Constraint> constraintMap;
  
  /**
   * Package-private, so outside code builds grammars through createGrammar or createFromJSON,
   * which reject duplicates and empty input.
   */
  Grammar()
  {
    wordSlotMap = new HashMap();
    constraintMap = new HashMap();
  }
  
  /**
   * Depends only on the two maps, matching equals. Editing a stored slot or constraint changes
   * this value.
   */
  public final int hashCode()
  {
    int result = 1;
    result = 31 * result + (constraintMap == null ? 0 : constraintMap.hashCode());
    result = 31 * result + (wordSlotMap == null ? 0 : wordSlotMap.hashCode());
    return result;
  }
  
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Grammar)) {
      return false;
    }
    Grammar other = (Grammar)obj;
    if (constraintMap == null)
    {
      if (other.constraintMap != null) {
        return false;
      }
    }
    else if (!constraintMap.equals(other.constraintMap)) {
      return false;
    }
    if (wordSlotMap == null)
    {
      if (other.wordSlotMap != null) {
        return false;
      }
    }
    else if (!wordSlotMap.equals(other.wordSlotMap)) {
      return false;
    }
    return true;
  }
  
  public static Grammar createGrammar(List<WordSlot> slots, List<Constraint> constraints)
  {
    // Both lists must be non-null and non-empty. A grammar with slots but no constraints fails
    // here too.
    Checker.checkArg("constraints", "not null or empty", constraints != null && !constraints.isEmpty());
    Checker.checkArg("slots", "not null or empty", slots != null && !slots.isEmpty());
    Grammar grammar = new Grammar();
    Iterator iterator = slots.iterator();
    
    String message;
    WordSlot previousSlot;
    while (iterator.hasNext())
    {
      WordSlot slot = (WordSlot)iterator.next();
      // put returns the entry it replaced, so a non-null result means the ID was already seen. For
      // example, slots with IDs a, b, a fail on the third.
      previousSlot = grammar.wordSlotMap.put(slot.getId(), slot.copy());
      if (previousSlot != null)
      {
        message = "Duplicate WordSlot ID in slots: " + slot.getId();
        Logger.error(grammar, message);
        // The partly filled grammar is dropped and null is returned instead of an exception.
        // Callers must check for null, as createFromJSON does.
        return null;
      }
    }
    iterator = constraints.iterator();
    while (iterator.hasNext())
    {
      Constraint constraint = (Constraint)iterator.next();
      Constraint previousConstraint = grammar.constraintMap.put(constraint.getId(), constraint.copy());
      if (previousConstraint != null)
      {
        message = "Duplicate Constraint ID in slots: " + constraint.getId();
        Logger.error(grammar, message);
        return null;
      }
    }
    return grammar;
  }
  
  /**
   * Collects map keys, which equal each slot's ID, for slots flagged as needing a word list. A new
   * set is built on each call and is empty when no slot is flagged.
   */
  public Set<String> getRequiredWordListIds()
  {
    HashSet ids = new HashSet();
    Iterator iterator = wordSlotMap.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      String id = (String)entry.getKey();
      WordSlot slot = (WordSlot)entry.getValue();
      if (slot.getWordListRequired()) {
        ids.add(id);
      }
    }
    return ids;
  }
  
  /**
   * Returns false when no slot has this ID. Otherwise the list is attached to the stored copy, and
   * a list already attached there is not added twice.
   */
  public boolean attachWordList(WordList wordList, String id)
  {
    Checker.checkStringNotEmpty("id", id);
    Checker.checkNotNull("wordList", wordList);
    WordSlot slot = wordSlotMap.get(id);
    if (slot == null) {
      return false;
    }
    slot.attachWordList(wordList);
    return true;
  }
  
  /**
   * Unlike createGrammar, these package-private adders silently replace an existing entry with the
   * same ID, and they skip a null argument.
   */
  final void addSlot(WordSlot slot)
  {
    if (slot == null) {
      return;
    }
    wordSlotMap.put(slot.getId(), slot.copy());
  }
  
  final void addSlots(List<WordSlot> slots)
  {
    if (slots == null) {
      return;
    }
    for (WordSlot slot : slots) {
      wordSlotMap.put(slot.getId(), slot.copy());
    }
  }
  
  /**
   * The list is new, but it holds the stored slot objects themselves, so changes to them change
   * this grammar. Order follows HashMap iteration, not insertion.
   */
  public List<WordSlot> getSlots()
  {
    ArrayList slots = new ArrayList();
    for (WordSlot slot : wordSlotMap.values()) {
      slots.add(slot);
    }
    return slots;
  }
  
  /**
   * The name here is the slot ID used as the map key.
   */
  public WordSlot getWordSlotByName(String name)
  {
    return wordSlotMap.get(name);
  }
  
  final void clearSlots()
  {
    wordSlotMap.clear();
  }
  
  final void addConstraint(Constraint constraint)
  {
    if (constraint == null) {
      return;
    }
    constraintMap.put(constraint.getId(), constraint.copy());
  }
  
  final void addConstraints(List<Constraint> constraints)
  {
    if (constraints == null) {
      return;
    }
    for (Constraint constraint : constraints) {
      constraintMap.put(constraint.getId(), constraint.copy());
    }
  }
  
  /**
   * Same as getSlots: a fresh list of the stored constraint objects, in HashMap order.
   */
  public List<Constraint> getConstraints()
  {
    ArrayList constraints = new ArrayList();
    for (Constraint constraint : constraintMap.values()) {
      constraints.add(constraint);
    }
    return constraints;
  }
  
  public Constraint getConstraintByName(String name)
  {
    return constraintMap.get(name);
  }
  
  final void clearConstraints()
  {
    constraintMap.clear();
  }
  
  public JSONObject toJSON()
  {
    JSONObjectBuilder json = new JSONObjectBuilder();
    json.tryPut("slots", getSlots());
    json.tryPut("constraints", getConstraints());
    return json;
  }
  
  /**
   * Reverses toJSON. Both "slots" and "constraints" arrays must be present, since org.json's
   * getJSONArray throws JSONException when a key is missing.
   */
  public static Grammar createFromJSON(JSONObject json)
    throws JSONException
  {
    ArrayList slots = new ArrayList();
    ArrayList constraints = new ArrayList();
    JSONArray array = json.getJSONArray("slots");
    for (int i = 0; i < array.length(); i++)
    {
      slots.add(WordSlot.createFromJSON(array.getJSONObject(i)));
    }
    array = json.getJSONArray("constraints");
    for (int i = 0; i < array.length(); i++)
    {
      constraints.add(Constraint.createFromJSON(array.getJSONObject(i)));
    }
    Grammar grammar = createGrammar(slots, constraints);
    if (grammar == null) {
      // A null from createGrammar, meaning a duplicate ID, becomes a JSONException, so callers see
      // one failure type for bad input.
      throw new JSONException("Error is WordSlot or Constraint list.  Unable to create grammar.");
    }
    return grammar;
  }
}
