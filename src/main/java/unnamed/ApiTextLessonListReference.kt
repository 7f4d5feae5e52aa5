/*
 * Jackson type token that keeps the generic ApiTextLesson list type for deserialization.
 */
package unnamed

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList

import org.fenvotra.dailystudy.api.model.ApiTextLesson

class ApiTextLessonListReference : TypeReference<ArrayList<ApiTextLesson?>?>()
