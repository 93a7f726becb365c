/*
 * Operations to load and save question categories and their names, reporting the outcome through
 * CategoryServiceInfo.
 */
package at.letto.database.service;

import at.letto.data.dto.category.CategoryDTO;

import java.util.List;

public interface LoadSaveCategoryService {
    CategoryServiceInfo loadCategory(int id);
    CategoryServiceInfo loadCategoryQuestions(int id);
    CategoryServiceInfo saveCategory(CategoryDTO dl);
    List<CategoryDTO> getTreeCategories(int idUser);
    CategoryServiceInfo saveCategoryName(int idCat, String name);
}
