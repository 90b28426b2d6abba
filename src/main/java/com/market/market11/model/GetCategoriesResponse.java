/*
 * Turns the categories response proto into a tree of Category objects, built lazily the first time
 * the top-level list is asked for. While the tree is built, a visitor collects each top-level
 * branch's categories that have home promoted assets. These are shuffled and interleaved into a
 * single home list. Prefetched promo images are then gathered, and the home category that promotes
 * all of their assets is moved to the front. Both lists are then wrapped as unmodifiable.
 */
package com.market.market11.model;

import android.graphics.Bitmap;

import com.google.common.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GetCategoriesResponse extends BaseResponse {

  private List<Category> mTopLevelCategories;
  private List<Category> mPromotedHomeCategories;

  private List<Bitmap> mPromoImages;
  private Category mPromoCategory;

  public GetCategoriesResponse() {
    super(ApiDefsMessageTypes.GET_CATEGORIES_RESPONSE_PROTO,
        20);
  }

  /**
   * The tree is built only once; later calls return the same unmodifiable list.
   */
  public List<Category> getTopLevelCategories() {
    if (mTopLevelCategories == null) {
      constructCategoryTree();
    }
    return mTopLevelCategories;
  }

  private void initializePromoImages(
      List<PrefetchedBundle> prefetchedBundles,
      List<Category> promotedHomeCategories) {
    // Runs at most once, and does nothing when there are no prefetched bundles.
    if (prefetchedBundles == null || mPromoImages != null) {
      return;
    }
    // Collect the prefetched promo images and the asset ids they belong to.
    mPromoImages = Lists.newArrayList();

    List<String> assetIds = Lists.newArrayList();
    // Only GET_IMAGE bundles count, and each one contributes both its asset id and its decoded
    // image, so the two lists stay index-aligned.
    for (PrefetchedBundle bundle : prefetchedBundles) {
      if (bundle.getRequestType() == PrefetchedBundle.RequestType.GET_IMAGE) {
        GetImageRequest imageRequest =
          (GetImageRequest) bundle.getRequest();
        assetIds.add(imageRequest.getAssetId());
        GetImageResponse imageResponse =
          (GetImageResponse) bundle.getResponse();
        mPromoImages.add(imageResponse.getImage());
      }
    }

    if (promotedHomeCategories != null) {
      for (Category category : promotedHomeCategories) {
        // When several categories qualify, the last one in the list wins. With no image bundles
        // the id list is empty, so containsAll is true for every category and the last home
        // category is chosen.
        if (category.getPromotedAssetsHome().containsAll(assetIds)) {
          mPromoCategory = category;
        }
      }
      if (mPromoCategory != null) {
        // Move the promo category to the front of the home category list
        int promoIndex = promotedHomeCategories.indexOf(mPromoCategory);
        // Swaps rather than shifts: the promo category takes index 0 and the former first entry
        // takes the promo's old slot.
        if (promoIndex != 0) {
          promotedHomeCategories.set(promoIndex, promotedHomeCategories.get(0));
          promotedHomeCategories.set(0, mPromoCategory);
        }
      }
    }
  }

  private void constructCategoryTree() {
    final LinkedList<Category> homeCategoriesByTopLevel = new LinkedList<Category>();
    final LinkedList<Category> homeCategories = new LinkedList<Category>();
    // The visitor is also handed to subcategories, so matches come from the whole branch, in
    // pre-order.
    Category.Visitor promotedHomeFilter = new Category.Visitor() {
      public void visit(Category category) {
        if (category.mPromotedAssetsHome.size() > 0) {
          homeCategoriesByTopLevel.add(category);
        }
      }
    };

    int len = mResponseProto.getCount(1);
    List<Category> topLevelCategories = new ArrayList<Category>(len);
    for (int i = 0; i < len; i++) {
      topLevelCategories.add(
          new Category(
              mResponseProto.getProtoBuf(1, i),
              promotedHomeFilter));
      // Called after each top-level category is built, while the collector still holds only that
      // branch's matches.
      mergeHomeCategories(homeCategories, homeCategoriesByTopLevel, i + 1);
    }

    // Reordering happens before the unmodifiable wrap, which needs the list to be mutable.
    initializePromoImages(getPrefetchedBundles(), homeCategories);
    mTopLevelCategories = Collections.unmodifiableList(topLevelCategories);
    mPromotedHomeCategories = Collections.unmodifiableList(homeCategories);
  }

  private void mergeHomeCategories(LinkedList<Category> homeCategories,
      LinkedList<Category> homeCategoriesByTopLevel, int levelNumber) {
    // Branch number n inserts its shuffled matches at positions n-1, 2n-1, 3n-1, and appends them
    // once past the end. Example: branch 1 gives [A,B,C]; branch 2 inserts D at 1 and E at 3,
    // giving [A,D,B,E,C]; branch 3 then inserts F at 2, giving [A,D,F,B,E,C].
    Collections.shuffle(homeCategoriesByTopLevel);
    int position = levelNumber - 1;

    for (Category category: homeCategoriesByTopLevel) {
      if (position < homeCategories.size()) {
        homeCategories.add(position, category);
      } else {
        homeCategories.add(category);
      }
      position += levelNumber;
    }
    // Clearing the collector keeps one branch's matches from being merged again with the next
    // branch.
    homeCategoriesByTopLevel.clear();
  }


  // --- Inner Classes ---

  public static class Category {
    private final ProtoBuf mCategoryProto;

    private final int mAssetType;
    private final String mCategoryId;
    private final String mCategoryDisplay;
    private final String mCategorySubtitle;

    private final List<String> mPromotedAssetsNew;
    private final List<String> mPromotedAssetsFree;
    private final List<String> mPromotedAssetsPaid;
    private final List<String> mPromotedAssetsHome;

    private final List<Category> mSubCategories;

    public interface Visitor {
      public void visit(Category category);
    }

    public Category(ProtoBuf categoryProto, Visitor visitor) {
      mCategoryProto = categoryProto;

      mAssetType = categoryProto.getInt(2);
      mCategoryId = categoryProto.getString(3);
      mCategoryDisplay = categoryProto.getString(4);
      mCategorySubtitle = categoryProto.getString(5);

      mPromotedAssetsNew = Collections.unmodifiableList(getPromotedAssets(categoryProto,
            6));
      mPromotedAssetsFree = Collections.unmodifiableList(getPromotedAssets(categoryProto,
            10));
      mPromotedAssetsPaid = Collections.unmodifiableList(getPromotedAssets(categoryProto,
            9));
      mPromotedAssetsHome = Collections.unmodifiableList(getPromotedAssets(categoryProto,
            7));

      // The visitor sees this category before any of its subcategories are built, which gives a
      // pre-order walk.
      if (visitor != null) {
        visitor.visit(this);
      }

      int len = categoryProto.getCount(8);
      List<Category> subCategories = new ArrayList<Category>(len);
      for (int i = 0; i < len; i++) {
        subCategories.add(
            new Category(categoryProto.getProtoBuf(8, i), visitor));
      }
      mSubCategories = Collections.unmodifiableList(subCategories);
    }

    private ArrayList<String> getPromotedAssets(ProtoBuf categoryProto, int protoTag) {
      int len = categoryProto.getCount(protoTag);
      ArrayList<String> promotedAssets = new ArrayList<String>(len);
      for (int i = 0; i < len; i++) {
        promotedAssets.add(categoryProto.getString(protoTag, i));
      }
      return promotedAssets;
    }

    @Override
    public String toString() {
      return mCategoryDisplay;
    }

    public int getAssetType() {
      return mAssetType;
    }

    public String getCategoryId() {
      return mCategoryId;
    }

    public String getCategoryDisplay() {
      return mCategoryDisplay;
    }

    public String getCategorySubtitle() {
      return mCategorySubtitle;
    }

    public List<String> getPromotedAssetsNew() {
      return mPromotedAssetsNew;
    }

    public List<String> getPromotedAssetsFree() {
      return mPromotedAssetsFree;
    }

    public List<String> getPromotedAssetsPaid() {
      return mPromotedAssetsPaid;
    }

    public List<String> getPromotedAssetsHome() {
      return mPromotedAssetsHome;
    }

    public List<Category> getSubCategories() {
      return mSubCategories;
    }
  }
}
