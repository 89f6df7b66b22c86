// Stand-in for the Flutter embedding's message reply type, under its second name.
package plugin

typealias ReplyHandler = transport.ReplyCallback
