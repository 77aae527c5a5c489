/*
 * Pairs a group id with its requirement list through plain setters and getters; the list is stored
 * and handed back as the same reference, so callers share it.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;

public class RequirementGroup extends BaseModel {

  private long id;

  private List<Requirement> requirements;

  public void setId(long id) {
    this.id = id;
  }

  public void setRequirements(List<Requirement> requirements) {
    this.requirements = requirements;
  }

  public long getId() {
    return id;
  }

  public List<Requirement> getRequirements() {
    return requirements;
  }
}
