// Stand-in for Capacitor's plug-in annotations, which can't be had here.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission>)

annotation class Permission(val alias: String, val strings: Array<String>)

annotation class PermissionCallback
