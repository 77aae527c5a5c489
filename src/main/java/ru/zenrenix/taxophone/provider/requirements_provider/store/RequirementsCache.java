/*
 * Keeps two in-memory requirement collections: a per-crew-type map of sets, filled by
 * putRequirements and putRequirement, and one flat set, filled by addRequirements and emptied by
 * clearRequirements. Both collections start as null and are created on the first write. Until then
 * the read methods return null, and they also return null when the stored set is empty. Reads copy
 * the set into a fresh list before filtering, so callers get lists they can change without
 * touching the cache. With changedOnly set, a read keeps only requirements whose value reports a
 * change.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Кэш требований по типам экипажей
 */
public final class RequirementsCache {

    /**
     * Null until the first putRequirements or putRequirement call; removeCrew treats a null crew
     * type as a request to empty the whole map.
     */
    private Map<CrewType, HashSet<Requirement>> requirementsByCrew;
    private HashSet<Requirement> requirements;

    /**
     * Returns null when nothing has been stored yet, when this crew has no entry, or when its set
     * is empty. Otherwise it returns a new list in set iteration order, first dropping
     * requirements whose id is zero or negative and then, if changedOnly is true, those whose
     * value is unchanged. The result can be an empty list, for example when every stored id is 0.
     */
    public final List<Requirement> getRequirementsForCrew(CrewType crewType, boolean changedOnly) {
        if (requirementsByCrew == null) {
            return null;
        } else {
            HashSet<Requirement> crewTypeRequirement = requirementsByCrew.get(crewType);
            if (crewTypeRequirement != null && !crewTypeRequirement.isEmpty()) {
                // оставляем только требования с положительным идентификатором
                List<Requirement> newRequirements = new ArrayList<>();
                // Iterates over a list copy, so the filtering never walks or alters the stored set
                // itself.
                for (Requirement it : new ArrayList<>(crewTypeRequirement)) {
                    if (it.getId() > 0L) {
                        newRequirements.add(it);
                    }
                }
                List<Requirement> result = new ArrayList<>();
                for (Requirement it : newRequirements) {
                    boolean isChanged;
                    if (changedOnly) {
                        Requirement.Value value = it.getValue();
                        isChanged = value.isValueChanged();
                    } else {
                        isChanged = true;
                    }
                    if (isChanged) {
                        result.add(it);
                    }
                }
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Applies the same changedOnly filter as getRequirementsForCrew to the flat set, but without
     * the positive-id check; returns null when the set was never created or is empty.
     */
    public final List<Requirement> getChangedRequirements(boolean changedOnly) {
        if (this.requirements != null) {
            HashSet<Requirement> colRequirements = this.requirements;

            if (!colRequirements.isEmpty()) {
                Iterable<Requirement> snapshot = new ArrayList<>(colRequirements);
                Collection<Requirement> destination = new ArrayList<>();
                Iterator<Requirement> iterator = snapshot.iterator();

                while (iterator.hasNext()) {
                    Requirement it = iterator.next();
                    boolean isChanged;
                    if (changedOnly) {
                        Requirement.Value value = it.getValue();
                        isChanged = value.isValueChanged();
                    } else {
                        isChanged = true;
                    }

                    if (isChanged) {
                        destination.add(it);
                    }
                }

                return (List<Requirement>) destination;
            }
        }

        return null;
    }

    public final void clearRequirements() {
        if (this.requirements != null) {
            this.requirements.clear();
        }

    }

    /**
     * Creates the flat set even for an empty list, so after any call getChangedRequirements
     * returns null instead of finding no set. Entries equal by Requirement's equals and hashCode
     * collapse, and HashSet keeps the element that was stored first.
     */
    public final void addRequirements(List<? extends Requirement> list) {
        if (this.requirements == null) {
            this.requirements = new HashSet<>();
        }

        if (!list.isEmpty()) {
            this.requirements.addAll(list);
        }

    }

    /**
     * A null crew type empties the map for every crew; a non-null one removes only that key.
     */
    public final void removeCrew(CrewType crewType) {
        if (this.requirementsByCrew != null) {
            if (crewType != null) {
                this.requirementsByCrew.remove(crewType);
            } else {
                this.requirementsByCrew.clear();
            }
        }

    }

    /**
     * Replaces the crew's whole set with a new set built from the list. Passing null leaves the
     * crew with no entry at all, so getRequirementsForCrew then returns null for it.
     */
    public final void putRequirements(CrewType crewType, List<? extends Requirement> requirements) {
        if (this.requirementsByCrew == null) {
            this.requirementsByCrew = new HashMap<>();
        }

        HashSet<Requirement> existing = this.requirementsByCrew.get(crewType);
        if (existing != null) {
            this.requirementsByCrew.remove(crewType);
        }

        if (requirements != null) {
            HashSet<Requirement> hashSet = new HashSet<>(requirements);
            this.requirementsByCrew.put(crewType, hashSet);
        }

    }

    /**
     * Stores a new Requirement built from the argument, never the argument object itself, creating
     * the crew's set on its first requirement.
     */
    public final void putRequirement(CrewType crewType, Requirement requirement) {
        if (this.requirementsByCrew == null) {
            this.requirementsByCrew = new HashMap<>();
        }

        HashSet<Requirement> crewTypeRequirement = this.requirementsByCrew.get(crewType);
        if (crewTypeRequirement == null) {
            HashSet<Requirement> hashSet = new HashSet<>();
            hashSet.add(new Requirement(requirement));
            this.requirementsByCrew.put(crewType, hashSet);
        } else {
            // The remove is needed because HashSet.add keeps an existing equal element; without it
            // the old object would stay and the new one would be dropped.
            crewTypeRequirement.remove(requirement);
            crewTypeRequirement.add(new Requirement(requirement));
        }
    }

}
