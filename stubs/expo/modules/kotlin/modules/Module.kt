/*
 * Stand-in for Expo's module definitions (Expo's modules core cannot run on the JVM): a module
 * names itself and its async functions in its definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
    ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name: String? = null
    private set

  val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) {
    asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  }
}
