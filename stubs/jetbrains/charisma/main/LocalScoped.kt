// Stand-in for the host's bean scopes: marks a bean that lives in one server instance (a plain singleton here).
package jetbrains.charisma.main

annotation class LocalScoped
