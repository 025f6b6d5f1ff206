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

/**
 * Holds the word slots and constraints of one grammar, each keyed by its id. Equality and hash
 * follow the contents of both maps. Changing a stored slot or constraint therefore changes the
 * hash of a grammar already used as a set entry or map key.
 */
public class Grammar
  implements JSONCompliant
{
  private final HashMap<String, WordSlot> wordSlotMap;
  private final HashMap<String, Constraint> constraintMap;
  
  Grammar()
  {
    wordSlotMap = new HashMap();
    constraintMap = new HashMap();
  }
  
  public final int hashCode()
  {
    int i = 1;
    int j = 31 * i + (constraintMap == null ? 0 : constraintMap.hashCode());
    int k = 31 * j + (wordSlotMap == null ? 0 : wordSlotMap.hashCode());
    return k;
  }
  
  public final boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    if (!(paramObject instanceof Grammar)) {
      return false;
    }
    Grammar localGrammar = (Grammar)paramObject;
    if (constraintMap == null)
    {
      if (localGrammar.constraintMap != null) {
        return false;
      }
    }
    else if (!constraintMap.equals(localGrammar.constraintMap)) {
      return false;
    }
    if (wordSlotMap == null)
    {
      if (localGrammar.wordSlotMap != null) {
        return false;
      }
    }
    else if (!wordSlotMap.equals(localGrammar.wordSlotMap)) {
      return false;
    }
    return true;
  }
  
  /**
   * Builds a grammar from what copy() returns for each item, not from the items themselves. Both
   * lists must be non-null and non-empty, and constraints are checked first. Returns null, after
   * logging, when two items of one list share an id.
   */
  public static Grammar createGrammar(List<WordSlot> paramList, List<Constraint> paramList1)
  {
    Checker.checkArg("constraints", "not null or empty", paramList1 != null && !paramList1.isEmpty());
    Checker.checkArg("slots", "not null or empty", paramList != null && !paramList.isEmpty());
    Grammar localGrammar = new Grammar();
    Iterator localIterator = paramList.iterator();
    
    String str;
    WordSlot localWordSlot2;
    while (localIterator.hasNext())
    {
      WordSlot localWordSlot1 = (WordSlot)localIterator.next();
      // put returns the previous entry for this id, so a non-null result means a duplicate id. The
      // partly filled grammar is then dropped.
      localWordSlot2 = (WordSlot)localGrammar.wordSlotMap.put(localWordSlot1.getId(), localWordSlot1.copy());
      if (localWordSlot2 != null)
      {
        str = "Duplicate WordSlot ID in slots: " + localWordSlot1.getId();
        Logger.error(localGrammar, str);
        return null;
      }
    }
    localIterator = paramList1.iterator();
    while (localIterator.hasNext())
    {
      Constraint localConstraint1 = (Constraint)localIterator.next();
      Constraint localConstraint2 = (Constraint)localGrammar.constraintMap.put(localConstraint1.getId(), localConstraint1.copy());
      if (localConstraint2 != null)
      {
        str = "Duplicate Constraint ID in slots: " + localConstraint1.getId();
        Logger.error(localGrammar, str);
        return null;
      }
    }
    return localGrammar;
  }
  
  /**
   * Returns the ids of slots flagged as needing a word list, whether or not a list is attached
   * yet. The result is a new set, and it is empty when no slot is flagged.
   */
  public Set<String> getRequiredWordListIds()
  {
    HashSet localHashSet = new HashSet();
    Iterator localIterator = wordSlotMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str = (String)localEntry.getKey();
      WordSlot localWordSlot = (WordSlot)localEntry.getValue();
      if (localWordSlot.getWordListRequired()) {
        localHashSet.add(str);
      }
    }
    return localHashSet;
  }
  
  /**
   * Attaches the list to the slot held by this grammar, not to the WordSlot the caller originally
   * passed in. Returns false when no slot has this id.
   */
  public boolean attachWordList(WordList paramWordList, String paramString)
  {
    Checker.checkStringNotEmpty("id", paramString);
    Checker.checkNotNull("wordList", paramWordList);
    WordSlot localWordSlot = (WordSlot)wordSlotMap.get(paramString);
    if (localWordSlot == null) {
      return false;
    }
    localWordSlot.attachWordList(paramWordList);
    return true;
  }
  
  /**
   * Unlike createGrammar, a slot whose id is already present replaces the old one without an
   * error. A null slot is ignored.
   */
  final void addSlot(WordSlot paramWordSlot)
  {
    if (paramWordSlot == null) {
      return;
    }
    wordSlotMap.put(paramWordSlot.getId(), paramWordSlot.copy());
  }
  
  /**
   * A null list is ignored. A later entry with a repeated id replaces the earlier one.
   */
  final void addSlots(List<WordSlot> paramList)
  {
    if (paramList == null) {
      return;
    }
    for (WordSlot localWordSlot : paramList) {
      wordSlotMap.put(localWordSlot.getId(), localWordSlot.copy());
    }
  }
  
  /**
   * Returns a new list of the stored slots themselves, so changing a returned slot changes this
   * grammar. The order follows the hash map, not the order the slots were added.
   */
  public List<WordSlot> getSlots()
  {
    ArrayList localArrayList = new ArrayList();
    for (WordSlot localWordSlot : wordSlotMap.values()) {
      localArrayList.add(localWordSlot);
    }
    return localArrayList;
  }
  
  public WordSlot getWordSlotByName(String paramString)
  {
    return (WordSlot)wordSlotMap.get(paramString);
  }
  
  final void clearSlots()
  {
    wordSlotMap.clear();
  }
  
  final void addConstraint(Constraint paramConstraint)
  {
    if (paramConstraint == null) {
      return;
    }
    constraintMap.put(paramConstraint.getId(), paramConstraint.copy());
  }
  
  final void addConstraints(List<Constraint> paramList)
  {
    if (paramList == null) {
      return;
    }
    for (Constraint localConstraint : paramList) {
      constraintMap.put(localConstraint.getId(), localConstraint.copy());
    }
  }
  
  /**
   * Same rules as getSlots: a new list of the stored constraints, in hash-map order.
   */
  public List<Constraint> getConstraints()
  {
    ArrayList localArrayList = new ArrayList();
    for (Constraint localConstraint : constraintMap.values()) {
      localArrayList.add(localConstraint);
    }
    return localArrayList;
  }
  
  public Constraint getConstraintByName(String paramString)
  {
    return (Constraint)constraintMap.get(paramString);
  }
  
  final void clearConstraints()
  {
    constraintMap.clear();
  }
  
  /**
   * The slot and constraint arrays come out in hash-map order, not insertion order.
   */
  public JSONObject toJSON()
  {
    JSONObjectBuilder localJSONObjectBuilder = new JSONObjectBuilder();
    localJSONObjectBuilder.tryPut("slots", getSlots());
    localJSONObjectBuilder.tryPut("constraints", getConstraints());
    return localJSONObjectBuilder;
  }
  
  /**
   * Both "slots" and "constraints" arrays must be present, or getJSONArray throws JSONException.
   * Empty arrays fail the checks in createGrammar, and duplicate ids end in the JSONException
   * below.
   */
  public static Grammar createFromJSON(JSONObject paramJSONObject)
    throws JSONException
  {
    ArrayList localArrayList1 = new ArrayList();
    ArrayList localArrayList2 = new ArrayList();
    JSONArray localJSONArray = paramJSONObject.getJSONArray("slots");
    for (int i = 0; i < localJSONArray.length(); i++)
    {
      WordSlot localWordSlot = WordSlot.createFromJSON(localJSONArray.getJSONObject(i));
      localArrayList1.add(localWordSlot);
    }
    localJSONArray = paramJSONObject.getJSONArray("constraints");
    for (int i = 0; i < localJSONArray.length(); i++)
    {
      Constraint localConstraint = Constraint.createFromJSON(localJSONArray.getJSONObject(i));
      localArrayList2.add(localConstraint);
    }
    Grammar localGrammar = createGrammar(localArrayList1, localArrayList2);
    if (localGrammar == null) {
      throw new JSONException("Error is WordSlot or Constraint list.  Unable to create grammar.");
    }
    return localGrammar;
  }
}
