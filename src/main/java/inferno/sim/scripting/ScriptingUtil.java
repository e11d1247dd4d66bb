/*
 * Holds the search helpers behind the scripting find and findAll calls. Each one walks the given
 * collections in argument order and tests every element with a predicate built from a naming
 * function. find uses exact string equality and findAll uses a full regular-expression match. The
 * single-name variants adapt to the multi-name ones.
 */
package inferno.sim.scripting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ScriptingUtil
{
  
  public static Serializable find(String name, Function<Serializable,String>namer,Collection<? extends Serializable>... haystacks)
  {
    return find(x -> name.equals(namer.apply(x)),haystacks);
  }

  public static Serializable findMultiName(String name, Function<Serializable,Stream<String>>namer,Collection<? extends Serializable>... haystacks)
  {
    return find(x -> namer.apply(x).anyMatch(name::equals),haystacks);
  }

  public static Serializable find(Predicate<Serializable>test, Collection<? extends Serializable>... haystacks)
  {
    for (Collection<? extends Serializable>coll : haystacks) {
      for (Serializable obj : coll) {
        // The first match wins, so earlier collections take precedence; null means nothing
        // matched.
        if (test.test(obj))
          return obj;
      }
    }
    
    return null;
  }

  public static List<? extends Serializable> findAll(String regexName, Function<Serializable,String>namer, Collection<? extends Serializable>... haystacks)
  {
    return findAllMultiName(regexName,x -> {
      final String name = namer.apply(x);
      return name != null ? Stream.of(name) : Stream.empty();
    },haystacks);    
  }
  
  public static List<Serializable> findAllMultiName(String regexName, Function<Serializable,Stream<String>>namer,Collection<? extends Serializable>... haystacks)
  {
    // An invalid pattern throws PatternSyntaxException here. matches needs the whole name to
    // match, so "door.*" accepts "door12" but not "mydoor".
    final Pattern p = Pattern.compile(regexName);

    return findAll(x -> namer.apply(x).anyMatch(name -> name != null && p.matcher(name).matches()),haystacks);
  }  

  public static List<Serializable> findAll(Predicate<Serializable>test, Collection<? extends Serializable>... haystacks)
  {
    List<Serializable>objs = new ArrayList<>();
    
    for (Collection<? extends Serializable>coll : haystacks) {
      for (Serializable obj : coll) {
        // An object present in several collections is added once per collection.
        if (test.test(obj))
          objs.add(obj);
      }
    }
    
    return objs;
  }  
}
