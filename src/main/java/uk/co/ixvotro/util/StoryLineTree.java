/*
 * Builds an ordered tree in which each node holds a value and its depth, and addLeaf places each
 * child one level below its parent. A node whose value is null counts as empty. walkTree skips an
 * empty node together with its whole subtree. copyTree turns an empty node into a fresh empty node
 * and drops its children. Otherwise walkTree visits each parent before its children, in insertion
 * order, and copyTree rebuilds the same shape with mapped values and the same levels.
 */
package uk.co.ixvotro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

/**
 *
 * @param <T> the type of the tree node.
 */
public final class StoryLineTree<T> {

   private static final Logger LOGGER = LogManager.getLogger();

   private final List<StoryLineTree<T>> children = new ArrayList<>();
   private final T root;
   /**
    * addLeaf sets the parent's level + 1, so a tree started with the one-argument constructor has
    * levels 0, 1, 2 down each branch.
    */
   private final int level;

   public static <T> StoryLineTree<T> emptyTree() {
      return new StoryLineTree<>(null);
   }

   /**
    * Construct a tree with a root object with {@code root} and a level of zero.
    *
    * @param root the root object.
    */
   public StoryLineTree(T root) {
      this(root, 0);
   }

   public StoryLineTree(T root, int level) {
      this.root = root;
      this.level = level;
   }

   public StoryLineTree<T> addLeaf(T root) {
      EntryMessage em = LOGGER.traceEntry("addLeaf(): leaf:{}",root);
      StoryLineTree<T> leaf = new StoryLineTree<>(root, level + 1);
      children.add(leaf);
      return LOGGER.traceExit(em,leaf);
   }

   public T getValue() {
      LOGGER.traceEntry("getValue(): root:{}",root);
      return root;
   }

   public int getLevel() {
      LOGGER.traceEntry("getLevel(): level:{}",level);
      return level;
   }

   public List<StoryLineTree<T>> getChildren() {
      // Returns the live list rather than a copy; copyTree adds to it directly, and callers can
      // change the tree through it.
      return children;
   }

   public void walkTree(BiConsumer<T, Integer> movement) {
      LOGGER.traceEntry("walkTree(): root: {}",root);

      if (isEmpty()) {
         return;
      }
      // Pre-order: a level-0 root with children A and B, where A has a child C, is visited as
      // root/0, A/1, C/2, B/1.
      movement.accept(getValue(), getLevel());
      for (StoryLineTree<T> child : getChildren()) {
         child.walkTree(movement);
      }
   }

   public boolean isEmpty() {
      LOGGER.traceEntry("isEmpty(): root:{}",root);
      return this.root == null;
   }

   public <S> StoryLineTree<S> copyTree(Function<T,S> copier) {
      LOGGER.traceEntry("copyTree(): root: {}",root);
      if (this.root == null) {
         return new StoryLineTree<>(null);
      }
      // The level is copied as it is, not recomputed, so a copied subtree keeps its original
      // depths.
      StoryLineTree<S> newTree = new StoryLineTree<>(copier.apply(root), level);
      LOGGER.debug("copied level: {}, value: {}",level,root);
      for (StoryLineTree<T> child : getChildren()) {
         newTree.getChildren().add(child.copyTree(copier));
      }
      return newTree;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("StoryLineTree: level: ");
      sb.append(level).append(", value: ").append(root);
      sb.append(" [");
      for (StoryLineTree<T> child : children) {
         sb.append(child.toString());
      }
      sb.append("] ");
      return sb.toString();
   }

}
