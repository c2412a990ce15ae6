/*
 * Empty class whose only content is a framework Comment annotation.
 */
package lish.backend.common;

import org.minimalj.model.annotation.Comment;

@Comment("Erstellt für eine Einzelfirma alle nötigen Einträge in der Datenbank")
public class CreateSoleProprietorshipTransaction {
}
